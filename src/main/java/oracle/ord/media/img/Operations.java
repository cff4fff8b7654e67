package oracle.ord.media.img;

import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.JAI;
import javax.media.jai.OperationRegistry;
import javax.media.jai.RegistryElementDescriptor;

import oracle.ord.media.jai.ops.CopyBandDescriptor;
import oracle.ord.media.jai.ops.ForceComponentDescriptor;
import oracle.ord.media.jai.ops.OracleScaleDescriptor;
import oracle.ord.media.jai.ops.SetLayoutDescriptor;
import oracle.ord.media.jai.ops.WrapNullDescriptor;

/**
 *  This class registers new JAI Operations.
 */
public final class Operations {

    private static boolean isLoaded = false;

    // Constructor private to prevent any instances
    private Operations()
    { }

    /**
    *  @return the default JAI instance
    */
    public static final JAI getDefaultJAIInstance()
    {
       // ImgUtils keeps this instance for its tile cache settings.
       return JAI.getDefaultInstance();
    }

    /**
    *  @return true if the custom Operations are loaded.
    */
    public static boolean isLoaded()
    {
       return isLoaded;
    }

    /**
    *  Registers the custom ImgJAI operations, and unless
    *  doNotLoadNativeScale is set, replaces the JAI scale operation
    *  with the native Oracle scale.
    */
    public static final synchronized void registerOps(boolean doNotLoadNativeScale)
    {
        // The flag is checked under the class lock, so only the first call registers. The
        // doNotLoadNativeScale value of later calls is ignored.
        if (isLoaded)
            return;

        OperationRegistry localOperationRegistry =
            JAI.getDefaultInstance().getOperationRegistry();

        // Add and register the jai CopyBand operator
        if ( localOperationRegistry.getDescriptor("rendered", "copyband") == null ) {
            CopyBandDescriptor opDescriptor = new CopyBandDescriptor();
            localOperationRegistry.registerDescriptor(opDescriptor);
            localOperationRegistry.registerFactory("rendered", "copyband", "", opDescriptor);
        }

        // Add and register the jai ForceComponent operator
        if ( localOperationRegistry.getDescriptor("rendered", "forcecomponent") == null ) {
            ForceComponentDescriptor opDescriptor = new ForceComponentDescriptor();
            localOperationRegistry.registerDescriptor(opDescriptor);
            localOperationRegistry.registerFactory("rendered", "forcecomponent", "", opDescriptor);
        }

        // Add and register the jai SetLayout operator
        if ( localOperationRegistry.getDescriptor("rendered", "setlayout") == null ) {
            SetLayoutDescriptor opDescriptor = new SetLayoutDescriptor();
            localOperationRegistry.registerDescriptor(opDescriptor);
            localOperationRegistry.registerFactory("rendered", "setlayout", "", opDescriptor);
        }

        // Add and register the jai WrapNull operator
        if ( localOperationRegistry.getDescriptor("rendered", "wrapnull") == null ) {
            WrapNullDescriptor opDescriptor = new WrapNullDescriptor();
            localOperationRegistry.registerDescriptor(opDescriptor);
            localOperationRegistry.registerFactory("rendered", "wrapnull", "", opDescriptor);
        }

        if (!doNotLoadNativeScale)
        {
            // Add and register the Oracle JAI Scale operator
            try {
                // The library is loaded before the registry is touched, so a missing or forbidden
                // library leaves the JAI scale operation registered.
                loadNativeLibrary();

                final String registryModeName = "rendered";
                final String registryMethodName = "scale";
                final RegistryElementDescriptor descriptor =
                    localOperationRegistry.getDescriptor(registryModeName, registryMethodName);


                // The existing factory is fetched before its descriptor is unregistered. It then
                // becomes the delegate of the Oracle scale descriptor.
                Object factory = localOperationRegistry.getFactory(registryModeName, registryMethodName);

                if (!(factory instanceof RenderedImageFactory))
                {
                    // the existing factory must be a RenderedImageFactory
                    // to be used as delegate
                    throw new IllegalArgumentException
                        ("Bad JAI scale factory (non RIF): factory = " + descriptor);
                }

                RenderedImageFactory delegate = (RenderedImageFactory) factory;
                // Unregister the existing JAI descriptor and register
                // the Oracle scale descriptor wrapping the old factory.
                localOperationRegistry.unregisterDescriptor(descriptor);

                OracleScaleDescriptor opDescriptor = new OracleScaleDescriptor(delegate);
                localOperationRegistry.registerDescriptor(opDescriptor);
                localOperationRegistry.registerFactory("rendered",
                                                       "scale", "", opDescriptor);
            } catch ( IllegalArgumentException e) {
                // means cant unregister the JAI scale descriptor
                DebugPrinter.staticDebugPrint("Operations: error unregistering scale descriptor!");
                DebugPrinter.staticDebugPrint(e);
            } catch ( SecurityException e) {
                // means we can't load the native library
                DebugPrinter.staticDebugPrint("Operations: priv error -- can't to load native Oracle scale");
                DebugPrinter.staticDebugPrint(e);
            } catch ( UnsatisfiedLinkError e) {
                // native lib does not exist
                // then can't be used.
                DebugPrinter.staticDebugPrint("Operations: Can't find libordim -- library does not exist.");
                DebugPrinter.staticDebugPrint(e);
            }
        }

        // The flag is set even when the native scale failed, so registration is not retried.
        isLoaded = true;
    }

  private static final synchronized void loadNativeLibrary()
            throws SecurityException, UnsatisfiedLinkError

  {
    // Windows uses a different library name. System.loadLibrary maps the name to the platform file
    // name, e.g. ordim12 becomes libordim12.so on Linux.
    if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1)
    {
       System.loadLibrary("oraordim12");
    }
    else
    {
       System.loadLibrary("ordim12");
    }
  }

}
