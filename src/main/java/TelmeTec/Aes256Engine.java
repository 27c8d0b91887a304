package TelmeTec;

class Aes256Engine extends AesEngineBase
    {
	/*
	* Initialize a new instance of the Aes class.
	*/

    public Aes256Engine()
        {
        super();
        // Fourteen rounds are set here, on top of the base constructor.
        setNumRounds(14);
        }
    }
