package unnamed;

import java.awt.Color;

/**
 * A highlight painter whose colour can be changed after it was made.
 */
public interface Colorizable
{
  public void setColor(Color c);
}
