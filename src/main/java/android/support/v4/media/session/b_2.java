package android.support.v4.media.session;

public final class b_2 {
    /** Checks that the value is not null. */
    public static void a(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
