package unnamed;

/**
 * A stretch [start,end) of the (normalized) text of an Amalgamation. Its original
 * offsets, through the Amalgamation's offset table, give the same stretch in the text
 * before normalization.
 */
public class Span
{
  private Amalgamation a;
  private int start, end;

  public Span(Amalgamation a, int start, int end)
  {
    this.a = a;
    this.start = start;
    this.end = end;
  }

  public int getStart()
  {
    return start;
  }

  public int getEnd()
  {
    return end;
  }

  public int getOriginalStart()
  {
    return a.getOffsetTable()[start];
  }

  /** One past the original offset of the last character; start for an empty span. */
  public int getOriginalEnd()
  {
    return end > start ? a.getOffsetTable()[end - 1] + 1 : getOriginalStart();
  }
}
