package app.common.text.builder;

public class ParamBuilder {

    /**
     * A StringBuilder started with the given text.
     */
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }
}
