package COM.elrolix.fme.factory;

public interface IDropboxFactoryConstants {
    /**
     * Message number passed to the logger's error method during initialize.
     */
    int kResDropboxDeprecationNotice = 930680;

    /**
     * What an upload sends: a local file, a local folder, or the bytes of an attribute.
     */
    enum uploadType { FILE, FOLDER, ATTRIBUTE }

    /**
     * Where a download goes: a local file, a local folder, or an attribute.
     */
    enum downloadType { FILE, FOLDER, ATTRIBUTE }
}
