package apimodel;

import java.util.List;

/**
 * Answer of the AI server to a poll: while the task runs, done is false and retry says how many
 * seconds to wait; once done, result holds one item per output.
 */
public class QueryResponse {
    public int code;
    public String msg;
    public Data data;

    public boolean isSuccess() {
        return code == 0;
    }

    public boolean isDone() {
        return data != null && data.done;
    }

    public int getRetrySeconds() {
        return data == null ? 0 : data.retry;
    }

    public static class Data {
        public boolean done;
        public int retry;
        public Result result;
    }

    public static class Result {
        public List<QueryItem> items;
    }

    public static class QueryItem {
        public String name;
        /** A text, or the URL of an output file. */
        public String value;
        public int code;

        public boolean isSuccess() {
            return code == 0;
        }
    }
}
