// Stand-in for the Skype client API's connector.
package com.solvanor.connector;

public class ConnectorException extends Exception {
}
