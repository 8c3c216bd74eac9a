// Stand-in for the game: prints its arguments and maximum heap, exits 0.
public class Client {
    public static void main(String[] a) { System.out.println(String.join(" ", a) + ", max heap " + Runtime.getRuntime().maxMemory() / 1048576 + " MB"); }
}
