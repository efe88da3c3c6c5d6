/*
 * The RTK plugin that MainActivity registers under the name "Rtk". No native method of it is
 * called from this code, so the bridge exposes it with none.
 */
package com.demo.cemeteryupdate;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Rtk")
public class RtkPlugin extends Plugin {}
