package TelmeTec;

class BlockCipherBase2 {
}
