package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager;

import java.util.Locale;

/**
 * Names and values of the parameters of the server's calls.
 */
public final class Key {
    private Key() {
    }

    public static final class Init {
        private Init() {
        }

        public static final class Parameter {
            private Parameter() {
            }

            /** How the init request's parameters compare with those of the last init request sent. */
            public enum Status {
                NEW, SAME, UPDATE;

                /** The value the server reads: the name in lower case. */
                @Override
                public String toString() {
                    return name().toLowerCase(Locale.US);
                }
            }
        }
    }
}
