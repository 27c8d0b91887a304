package TelmeTec;

/** DerBuffer under the name of the structure encoders. */
class DerOutput extends DerBuffer
{
}
