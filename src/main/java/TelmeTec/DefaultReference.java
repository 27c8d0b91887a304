package TelmeTec;

/** The reference used when none is given: the whole document, canonicalized (C14N). */
class DefaultReference extends SignatureReference
{
	public DefaultReference()
	{
		setTransforms("C14N");
	}
}
