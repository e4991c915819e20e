/*
 * Starts the stand-ins for the tunnel relay and the website on loopback and prints their
 * addresses. Arguments: [relayPort [websitePort]], 0 (the default) for a free port.
 */
package standin;

public final class Servers {
    private Servers() {}

    public static void main(String[] args) throws Exception {
        Relay relay = new Relay(args.length > 0 ? Integer.parseInt(args[0]) : 0).begin();
        Website website = new Website(args.length > 1 ? Integer.parseInt(args[1]) : 0, relay);
        System.out.println("relay " + relay.controlUrl());
        System.out.println("website " + website.url());
        Thread.currentThread().join();
    }
}
