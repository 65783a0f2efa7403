// Stand-in for the application platform (kd.bos): localized text resources.
package kd.bos.dataentity.resource;

/** 多语言资源：返回默认文本。 */
public class ResManager {

    /**
     * In this stub the key, project and arguments are ignored and the given text comes back
     * unchanged; the platform looks up the localized text by key and project.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
