package apimodel;

/** Answer of the AI server to a processing request: a token to poll with. */
public class ApiResponse {
    public int code;
    public String msg;
    public Data data;

    public boolean isSuccess() {
        return code == 0;
    }

    public static class Data {
        public String token;
    }
}
