package TelmeTec;

class TeaBase {
}
