package tw.com.gartavan.app.scss12.schapp.models.ai_robot;

/**
 * The AI assistant's settings, in the order of the setting screen: the voice first, then one per
 * check box (Taiwanese, teacher leave, student leave, injuries, contact-book messages). Each is
 * stored under its key; the keys of the message types are also the message modules asked for.
 */
public enum AiVoiceType {
    VOICE("voice"),
    TAIWANESE("taiwanese"),
    TEALEAVE("tealeave"),
    STDLEAVE("stdleave"),
    HEALTH_ACC("health_acc"),
    PARMSG("parmsg");

    private final String key;

    AiVoiceType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static AiVoiceType[] getAll() {
        return values();
    }
}
