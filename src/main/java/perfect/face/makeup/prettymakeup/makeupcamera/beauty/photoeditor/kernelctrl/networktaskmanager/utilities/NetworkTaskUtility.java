package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkManager;

/**
 * Starts the app's network work once billing is set up: the network manager is built on first
 * use, which sends the init request and registers its callback. Later calls find it running and
 * only ask it to notify its listeners again.
 */
public enum NetworkTaskUtility {
    /**
     * The enum's single constant is the only instance, created when the class loads.
     */
    INSTANCE;

    public void execute() {
        NetworkManager.getInstance().notifyListeners();
    }
}
