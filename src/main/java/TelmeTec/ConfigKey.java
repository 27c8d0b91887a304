package TelmeTec;

/**
 * The setting names under the other name some callers use; the keys are those of SettingKeys.
 */
public class ConfigKey extends SettingKeys {
}
