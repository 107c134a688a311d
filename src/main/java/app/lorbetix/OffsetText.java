package app.lorbetix;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public abstract class OffsetText {
    public static final List<String> modes = CollectionsKt.listOf("follow", "ahead", "behind");

    // Returns the text only if it is a plain integer in [-743, 743], else null.
    public static String validateOffset(String text) {
        Integer offset;
        // The text must equal the printed form of the value obtained from it, so text with extra
        // characters is turned away. 744 is excluded, so 743 is the last value that passes.
        if (text == null || (offset = StringsKt.toIntOrNull(text)) == null || !(-743 <= offset && offset < 744) || !text.equals(String.valueOf(offset))) {
            return null;
        }
        return text;
    }
}
