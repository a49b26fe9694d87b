package yf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the chat managers' class list filters by: the grades (a class number's first digit, "1" ... "9"). */
public final class ChatDataStore {

    private static final ChatDataStore INSTANCE = new ChatDataStore();

    private ChatDataStore() {
    }

    public static ChatDataStore getInstance() {
        return INSTANCE;
    }

    public List<String> getGradeList() {
        return new ArrayList<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9"));
    }
}
