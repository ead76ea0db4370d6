/* Stand-in for the agent platform's URLDescriptorException: a malformed agent URL. */
package casa.exceptions;

public class URLDescriptorException extends Exception {
  public URLDescriptorException(String message) {
    super(message);
  }
}
