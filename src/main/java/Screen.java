/*
 * The contract PageCache uses for each page: drawing, availability, in-page selection and the
 * chosen URL.
 */
import javax.microedition.lcdui.Graphics;

interface Screen {

  public boolean isAvailable();

  public void paint(Graphics g);

  public void moveNext();

  public void movePrevious();

  public String getUrl();
}
