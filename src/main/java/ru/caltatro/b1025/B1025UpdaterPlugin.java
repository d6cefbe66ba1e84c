package ru.caltatro.b1025;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered by MainActivity under the name the web app calls; it exposes no methods. */
@CapacitorPlugin(name = "B1025Updater")
public class B1025UpdaterPlugin extends Plugin {}
