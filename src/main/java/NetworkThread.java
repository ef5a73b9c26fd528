public class NetworkThread extends Thread {
    public void run() {
    }

    public void close() {
    }
}
