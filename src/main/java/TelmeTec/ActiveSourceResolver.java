package TelmeTec;

/** A visitor that binds the columns of a select to their result Cells when the select is given it. */
public interface ActiveSourceResolver extends StatementVisitor
{
}
