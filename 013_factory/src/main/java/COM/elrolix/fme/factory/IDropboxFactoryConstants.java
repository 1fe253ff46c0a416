package COM.elrolix.fme.factory;

public interface IDropboxFactoryConstants {
    /**
     * Message number passed to the logger's error method during initialize.
     */
    int kResDropboxDeprecationNotice = 930680;
}
