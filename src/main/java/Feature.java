/**
 * Levels a build feature can be set to; AgData's *_MODE and *_STYLE constants name one each.
 */
public interface Feature {
    /**
     * Levels run from 0 to 5, and CUSTOM is the highest.
     */
    int DEFAULT = 0;
    int LOW = 1;
    int MEDIUM = 2;
    int HIGH = 3;
    int FULL = 4;
    int CUSTOM = 5;
}
