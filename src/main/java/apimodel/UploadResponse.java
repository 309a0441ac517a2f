package apimodel;

/** Answer of the AI server to a file upload: where the file can be read back. */
public class UploadResponse {
    public int code;
    public String msg;
    public Data data;

    public boolean isSuccess() {
        return code == 0;
    }

    public static class Data {
        public String url;
    }
}
