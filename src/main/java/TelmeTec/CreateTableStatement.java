/*
 * Parses a CREATE TABLE statement from a token Session into a table name, an IF NOT EXISTS flag
 * and an ordered list of column definitions. The token constructor drives the parse: it reads the
 * table name and then the parenthesised entry list, and each entry goes to parseColumn or
 * parsePrimaryKey. A table-level primary key marks columns already collected in the shared columns
 * list, so it resolves only against entries before it. clone and copyFrom copy the parsed state
 * into a statement built without a connection.
 */
package TelmeTec;

public class CreateTableStatement extends TableDescriptor
{
  /**
   * Column definitions in the order they appear; a table-level PRIMARY KEY updates entries here
   * instead of adding new ones.
   */
  private TableRefs<ColumnDef> columns = new TableRefs();
  private boolean ifNotExists = false;

  public boolean isIfNotExists() {
    return this.ifNotExists;
  }
  public TableRefs<ColumnDef> getColumns() { return this.columns; }

  @Override
  public void execute(StatementVisitor context)
    throws Exception
  {
  }

  public CreateTableStatement(Connection2 connection)
  {
    super(connection);
  }

  /**
   * All parsing happens in this constructor, so any syntax error comes out of new as the thrown
   * Exception.
   */
  public CreateTableStatement(Session tokens, Connection2 connection) throws Exception {
    super(connection);

    // The leading token is skipped without a check; only the TABLE after it is verified.
    tokens.next();

    tokens.expectKeyword("TABLE");
    parseTableName(tokens);
    parseColumns(tokens);
  }

  private void parseTableName(Session tokens) throws Exception
  {
    Token token = tokens.next();

    // IF NOT EXISTS must appear whole, and the token after it is taken as the table name.
    if (token.equals("IF"))
    {
      tokens.expect("NOT");
      tokens.expect("EXISTS");
      this.ifNotExists = true;
      token = tokens.next();
    }

    if (token.isEnd())
    {
      throw tokens.error(Messages.get("Expected table name but statement ended prematurely."));
    }

    this.tableName = token.value;
    this.tableSource = new TableSource(this.tableName);
  }

  private void parseColumns(Session tokens)
    throws Exception
  {
    tokens.expect("(");

    // Entries are comma-separated; the list ends at the first entry not followed by a comma, and
    // then its closing parenthesis.
    Token token = tokens.peek();

    do
    {
      // A PRIMARY KEY entry can only name columns defined before it: (id INT, PRIMARY KEY (id)) is
      // accepted, while (PRIMARY KEY (id), id INT) throws No column definition [id].
      if (token.equals("PRIMARY"))
      {
        parsePrimaryKey(tokens);
      }
      else if (token.equals("CONSTRAINT"))
      {
        throw tokens.error(Messages.get("Constraint is not supported yet. Only the primary key can be used."));
      }
      else
      {
        parseColumn(tokens);
      }

      if (!tokens.peek().equals(","))
        break;
      tokens.next();
      token = tokens.peek();

    }
    while (true);
    tokens.expect(")");

    // After the closing parenthesis the statement must have a semicolon and then reach the end of
    // the tokens.
    tokens.expect(Token.SEMICOLON.value);

    if (!tokens.next().isEnd())
    {
      throw tokens.error(Messages.get("Syntax error near [{0}]", new Object[] { tokens.next().value }));
    }

    // The column count is checked only after the rest of the syntax has been accepted.
    if (this.columns.size() <= 0)
    {
      throw tokens.error(Messages.get("Expected column definition but statement ended prematurely."));
    }
  }

  private void parsePrimaryKey(Session tokens) throws Exception
  {
    // Consumes PRIMARY, which parseColumns only peeked at.
    tokens.next();
    tokens.expect("KEY");
    tokens.expect("(");
    do
    {
      Token keyToken = tokens.next();

      if (keyToken.isEnd())
      {
        throw tokens.error(Messages.get("Expected primary key but statement ended prematurely."));
      }

      boolean found = false;

      for (ColumnDef colDef : this.columns) {
        // Names match ignoring case, so PRIMARY KEY (ID) marks a column declared as id.
        if (colDef.name.toLowerCase().equals(keyToken.value.toLowerCase()))
        {
          colDef.primaryKey = colDef.isKey = true;
          found = true;
          break;
        }
      }

      if (!found)
      {
        throw tokens.error(Messages.get("No column definition [{0}].", new Object[] { keyToken.value }));
      }

      keyToken = tokens.peek();

      if (keyToken.equals(","))
      {
        tokens.next();
      }
      else if (keyToken.equals(")"))
      {
        tokens.next();

        break;
      }
      else
      {
        throw tokens.error(Messages.get("Syntax error near [{0}]", new Object[] { keyToken.value }));
      }
    }
    while (true);
  }

  private void parseColumn(Session tokens)
    throws Exception
  {
    ColumnDef colDef = new ColumnDef();

    // Name and type are both consumed before either is checked, so a missing name is reported only
    // after the following token has been read as well.
    String columnName = tokens.next().value;
    String dataType = tokens.next().value;

    if (StringUtil.isEmpty(columnName))
    {
      throw tokens.error(Messages.get("Expecting column name but statement ended prematurely."));
    }

    if (StringUtil.isEmpty(dataType))
    {
      throw tokens.error(Messages.get("Expected data type but statement ended prematurely."));
    }

    colDef.name = columnName;
    colDef.dataType = dataType;

    // An optional size follows the type: DECIMAL(10,2) gives size 10 and scale 2, and VARCHAR(20)
    // gives size 20 and no scale.
    if (tokens.peek().equals("("))
    {
      tokens.next();

      Token size = tokens.next();

      if (size.isEnd())
      {
        throw tokens.error(Messages.get("Expecting column size but statement ended prematurely."));
      }

      colDef.size = size.value;

      if (tokens.peek().equals(","))
      {
        tokens.next();
        size = tokens.next();
        colDef.scale = size.value;
      }

      tokens.expect(")");
    }

    Token token = tokens.peek();

    // Column attributes may appear in any order until an unknown token is reached.
    while (true)
    {
      if (token.equals("NOT"))
      {
        tokens.next();
        tokens.expect("NULL");
        colDef.nullable = colDef.isNullable = false;
      }
      else
      {
        if (token.equals("PRIMARY"))
        {
          tokens.next();
          tokens.expect("KEY");
          colDef.primaryKey = colDef.isKey = true;
        }
        else
        {
          // Either spelling of auto-increment is accepted, and the spelling used is stored as the
          // column's autoIncrement value.
          if ((!token.equals("AUTO_INCREMENT")) && (!token.equals("AUTOINCREMENT")))
          {
            if (token.equals("DEFAULT"))
            {
              tokens.next();
              Token value = tokens.next();
              String dv = "";

              // A quoted default gets its single quotes back, so the quoted token abc is stored as
              // 'abc', while an unquoted 42 stays 42.
              if (value.quoted)
                dv = "'" + value.value + "'";
              else
                dv = value.value;

              colDef.defaultValue = dv;
            }
            else if (token.equals("UNIQUE"))
            {
              tokens.next();
              colDef.unique = true;
            }
            else
            {
              // Any other token, such as the comma or closing parenthesis after the column, ends
              // the attributes and is left for parseColumns.
              break;
            }
          }
          else
          {
            colDef.autoIncrement = token.value;
            tokens.next();
          }
        }
      }

      token = tokens.peek();
    }

    // The column is added only after its attributes are parsed, so a later table-level PRIMARY KEY
    // can find it.
    this.columns.add(colDef);
  }

  @Override
  public Object clone()
  {
    CreateTableStatement stmt = new CreateTableStatement(null);
    stmt.copyFrom(this);

    return stmt;
  }

  @Override
  protected void copyFrom(TableDescriptor obj)
  {
    super.copyFrom(obj);

    // The cast requires obj to be a CreateTableStatement; the columns collection is cloned rather
    // than shared.
    CreateTableStatement stmt = (CreateTableStatement)obj;

    this.columns = (stmt.columns == null ? null : (TableRefs) stmt.columns.clone());

    this.ifNotExists = stmt.ifNotExists;
  }
}
