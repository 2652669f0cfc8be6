/*
 * Holds the service type, service status and registration status as plain strings with a getter
 * and a setter for each.
 */
package cn.com.zenvania.cmat.bean;

/** A customer's service and registration state as the service_status query returns it. */
public class QueryCustomerStatus {
	private String serviceType;
	private String serviceStatus;
	private String regStatus;

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getServiceStatus() {
		return serviceStatus;
	}

	public void setServiceStatus(String serviceStatus) {
		this.serviceStatus = serviceStatus;
	}

	public String getRegStatus() {
		return regStatus;
	}

	public void setRegStatus(String regStatus) {
		this.regStatus = regStatus;
	}
}
