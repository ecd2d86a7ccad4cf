/*
 * Reports one choice on the popup that offers a guest call without an account. A caller makes a
 * Builder with the operation and calls send, which builds the event through the private
 * constructor and sends it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_1to1_Continue_Without_Account: the popup offering a guest call without an account.
 */
public class YMKOneToOneContinueWithoutAccountEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        CONTINUE("continue"),
        REGISTER("register");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class Builder {
        private final Operation operation;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public void send() {
            new YMKOneToOneContinueWithoutAccountEvent(this).send();
        }
    }

    private YMKOneToOneContinueWithoutAccountEvent(Builder builder) {
        super("YMK_1to1_Continue_Without_Account");
        // The operation's lower-case name goes into the parameters, not the enum constant's name;
        // for example, REGISTER is reported as register.
        final Map<String, String> map = createParams("1", builder.operation.name);
        setParams(map);
    }
}
