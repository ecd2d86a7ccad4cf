/*
 * Builds and sends one YMK_Get_Photo record per Builder.send call. The caller picks a Type and may
 * add an operation, a photo guid and a target media; send builds the event from the builder and
 * sends it at once. The event's map always carries the type, and each other key appears only when
 * its builder field holds a non-null value.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Get_Photo: the get-photo page of a store event: the cards and QR code shown, and the card
 * used to share, send or print a photo.
 */
public class YMKGetPhotoEvent extends AnalyticsEvent {

    public enum Type {
        CARD_SHOW("card_show"),
        CARD_USED("card_used"),
        QRCODE_SHOW("qrcode_show");

        private final String name;

        Type(String name) {
            this.name = name;
        }
    }

    /**
     * QRCODE_SHOW here gives the same string as Type.QRCODE_SHOW, so that word can arrive under
     * either the type key or the operation key.
     */
    public enum Operation {
        SHARE("share"),
        SEND("send"),
        PRINT("print"),
        QRCODE_SHOW("qrcode_show");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class Builder {
        private final Type type;
        private Operation operation;
        private String photoGuid;
        private String targetMedia;

        public Builder(Type type) {
            this.type = type;
        }

        public Builder setOperation(Operation operation) {
            this.operation = operation;
            return this;
        }

        public Builder setPhotoGuid(String photoGuid) {
            this.photoGuid = photoGuid;
            return this;
        }

        public Builder setTargetMedia(String targetMedia) {
            this.targetMedia = targetMedia;
            return this;
        }

        /**
         * Each call builds a new event from the builder's current fields, so a builder can be
         * changed and sent again.
         */
        public void send() {
            new YMKGetPhotoEvent(this).send();
        }
    }

    private YMKGetPhotoEvent(Builder builder) {
        super("YMK_Get_Photo", "2");
        final Map<String, String> map = createParams();
        map.put("type", builder.type.name);
        if (builder.operation != null) {
            map.put("operation", builder.operation.name);
        }
        if (builder.photoGuid != null) {
            map.put("photo_guid", builder.photoGuid);
        }
        if (builder.targetMedia != null) {
            map.put("target_media", builder.targetMedia);
        }
        setParams(map);
    }
}
