/*
 * Builds the device service for a JavaPOS entry. The loader passes in the logical name and the
 * entry, the serviceClass property names a class that is built through its no-argument
 * constructor, and the new service gets the entry before it is returned.
 */
package syvivia.jpos113.utilities;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Named as factoryClass in jpos.xml: creates the entry's serviceClass and hands it the entry.
 */
public class SyviViaServiceInstanceFactory implements JposServiceInstanceFactory {

    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
        try {
            String serviceClass = (String) entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
            DeviceService service = (DeviceService) Class.forName(serviceClass).getDeclaredConstructor().newInstance();
            service.setJposEntry(entry);
            return service;
        } catch (Exception e) {
            // Any failure, such as an unknown class, a null property or a class that is not a
            // DeviceService, becomes JPOS_E_NOSERVICE with the cause kept.
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service for " + logicalName, e);
        }
    }
}
