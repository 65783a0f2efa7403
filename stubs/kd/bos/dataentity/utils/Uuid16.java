// Stand-in for the application platform (kd.bos): short unique id.
package kd.bos.dataentity.utils;

import java.security.SecureRandom;

/** 16 位随机唯一标识。 */
public class Uuid16 {

    private static final char[] CHARS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String value;

    private Uuid16(String value) {
        this.value = value;
    }

    public static Uuid16 create() {
        char[] id = new char[16];
        for (int i = 0; i < id.length; i++) {
            id[i] = CHARS[RANDOM.nextInt(CHARS.length)];
        }
        return new Uuid16(new String(id));
    }

    @Override
    public String toString() {
        return value;
    }
}
