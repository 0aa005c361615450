package unnamed;

/** The upload server's answer; code 0 is success. */
public class ApiResponse {
    public int code;
}
