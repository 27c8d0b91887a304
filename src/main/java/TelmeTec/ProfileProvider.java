package TelmeTec;

/**
 * Takes the values of a profile request's output.
 */
interface ProfileProvider {

	void load(ExecutionContext context, SettingsNode value) throws ServiceException;
}
