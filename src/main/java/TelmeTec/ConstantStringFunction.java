/*
 * Function that ignores its arguments and returns the string fixed at construction, along with a
 * fixed code.
 */
package TelmeTec;

class ConstantStringFunction extends ConstantFunction {
  
  private String value;
  
  int code;
  
  public ConstantStringFunction(int code, String value, int functionId) {
    super(functionId);
    this.code = code;
    this.value = value;
  }
  
  @Override
  protected Object evaluate(String[] args) throws EvaluationException {
    return value;
  }
  
  @Override
  public int getCode() {
    return code;
  }
  
}
