/*
 * A receiver interface. Its methods take ints, strings, byte arrays, or one record of bytes, three
 * strings and a boolean array; implementers handle each kind of call.
 */
package TelmeTec;

public interface ParserCallbacks {
    void onIntA(int v);

    void onIntStringA(int a, String s);

    void onStringIntString(String a, int b, String c);

    void onBytesA(byte[] a);

    void onIntStringB(int a, String b);

    void onIntB(int i);

    void onIntC(int i);

    void onIntStringC(int a, String b);

    void onStart();

    void onBytesFields(byte[] a, String b, String c, String d, boolean[] e);

    void onString(String s);

    void onBytesB(byte[] a);

    void onIntD(int i);

    void onIntE(int i);
}
