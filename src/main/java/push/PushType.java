package push;

/** What happened to a push message, as the server counts it. */
public enum PushType {
    RECEIVED(1), SHOWN(2), CLICKED(3);

    private final int value;

    PushType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
