/*
 * Collects a service name, service details and a delay handler through chained setters. build
 * passes the builder itself to the InstallMacService constructor, and the getters expose the
 * collected values.
 */
package nz.co.aldazo.hms2.install4j.installation;

import java.io.Serializable;

import nz.co.aldazo.hms2.client.ServiceDetails;
import nz.co.aldazo.hms2.install4j.handlers.DelayHandler;
import nz.co.aldazo.hms2.install4j.handlers.InstallMacService;

public class InstallMacServiceBuilder implements Serializable {
	public static final long serialVersionUID = -4401026153284349975L;

	private String serviceName;
	private ServiceDetails serviceDetails;
	private DelayHandler delayHandler;

	public InstallMacServiceBuilder withServiceName(String serviceName) {
		this.serviceName = serviceName;
		return this;
	}

	public InstallMacServiceBuilder withWrapperDetails(ServiceDetails serviceDetails) {
		this.serviceDetails = serviceDetails;
		return this;
	}

	public InstallMacServiceBuilder withDelayHandler(DelayHandler delayHandler) {
		this.delayHandler = delayHandler;
		return this;
	}

	/**
	 * Returns a new, empty builder and leaves this one unchanged, so values already set here are
	 * not carried over.
	 */
	public InstallMacServiceBuilder create() {
		return new InstallMacServiceBuilder();
	}

	/**
	 * Any field never set is returned as null by its getter.
	 */
	public InstallMacService build() {
		return new InstallMacService(this);
	}

	public String getServiceName() {
		return serviceName;
	}

	public ServiceDetails getServiceDetails() {
		return serviceDetails;
	}

	public DelayHandler getDelayHandler() {
		return delayHandler;
	}
}
