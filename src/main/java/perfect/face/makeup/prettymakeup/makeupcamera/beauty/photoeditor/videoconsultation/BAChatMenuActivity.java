package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation;

/**
 * The beauty advisor menu opened from the launcher's advisor tile: the brands whose advisers take
 * calls and the user's advisers, as the consultation user screen shows them.
 */
public class BAChatMenuActivity extends VideoConsultationUserActivity {
}
