/* Stand-in for JADE's SL Term: one field of an answer to Agent.queryRef, printed as it came. */
package jade.semantics.lang.sl.grammar;

public class Term {
  private final String text;

  public Term(String text) {
    this.text = text;
  }

  public String toString() {
    return text;
  }
}
