package TelmeTec;

public interface MessageSink
{
  public void message(int flag1, String text1);

  public void error(int flag1, String text1);
}
