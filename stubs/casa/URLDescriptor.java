/* Stand-in for the agent platform's URLDescriptor: the address of an agent. Agents of the
 * stand-in live in one process, so an address is its port: ":8888" or "host:8888". */
package casa;

import casa.exceptions.URLDescriptorException;

public class URLDescriptor {
  final int port;

  URLDescriptor(int port) {
    this.port = port;
  }

  public static URLDescriptor make(String url) throws URLDescriptorException {
    try {
      return new URLDescriptor(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1).trim()));
    } catch (RuntimeException e) {
      throw new URLDescriptorException("Malformed agent URL: " + url);
    }
  }

  public String toString() {
    return ":" + port;
  }
}
