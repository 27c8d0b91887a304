package TelmeTec;

class ByteCipherBase {
}
