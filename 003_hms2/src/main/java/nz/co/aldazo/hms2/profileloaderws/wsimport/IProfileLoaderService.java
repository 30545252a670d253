package nz.co.aldazo.hms2.profileloaderws.wsimport;

import javax.jws.WebService;

/**
 * The service endpoint interface of the ProfileLoader web service, whose
 * client port is given TLS settings by
 * {@link nz.co.aldazo.hms2.profileloaderws.IisSslAdapter}.
 */
@WebService(name = "IProfileLoaderService")
public interface IProfileLoaderService {
}
