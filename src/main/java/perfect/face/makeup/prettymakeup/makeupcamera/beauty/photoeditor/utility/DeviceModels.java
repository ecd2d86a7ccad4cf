package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.os.Build;

import java.util.Locale;
import java.util.Objects;

/** Device models, named by maker and model as the device reports them. */
public final class DeviceModels {
    private DeviceModels() {
    }

    /** A maker and model; the maker is compared without case. */
    public static final class Model {
        /** The model of this device. */
        public static final Model CURRENT = new Model(Build.MANUFACTURER, Build.MODEL);

        private final String manufacturer;
        private final String model;

        public Model(String manufacturer, String model) {
            // The maker is lowercased with Locale.US so that "Samsung" and "SAMSUNG" match
            // whatever the device's locale is. The model keeps its case, and null becomes "" for
            // both fields.
            this.manufacturer = manufacturer != null ? manufacturer.toLowerCase(Locale.US) : "";
            this.model = model != null ? model : "";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Model)) {
                return false;
            }
            Model other = (Model) o;
            return manufacturer.equals(other.manufacturer) && model.equals(other.model);
        }

        @Override
        public int hashCode() {
            // The hash uses the same normalized fields as equals, so equal models hash alike.
            return Objects.hash(manufacturer, model);
        }

        @Override
        public String toString() {
            return manufacturer + " " + model;
        }
    }
}
