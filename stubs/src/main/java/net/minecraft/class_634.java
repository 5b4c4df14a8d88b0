// Stand-in for Minecraft's ClientPlayNetworkHandler (type only), for the stand-in host: one per connection.
package net.minecraft;

public class class_634 {}
