package unnamed;

/**
 * Placeholder for Mac OS specific application hooks; does nothing here.
 */
public class AppleQuitHandler {
    public static void doAppleSpecificStuff() {
    }

    /**
     * Thread that exits the application when run.
     */
    class HardToQuit extends Thread {
        public void run()
        {
            ArborApplication.staticExit();
        }
    }

    public static boolean suppressAppleRelocated() {
        return false;
    }
}
