// Stand-in for the Skype client API: no Skype client exists any more.
package com.solvanor;

public class SkypeException extends Exception {
}
