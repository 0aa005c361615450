package unnamed;

/** A screen that runs the WeChat payment flow itself. */
public interface WxPayHost {
    void startPay();
}
