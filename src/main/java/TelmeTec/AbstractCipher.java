package TelmeTec;

class AbstractCipher {
}
