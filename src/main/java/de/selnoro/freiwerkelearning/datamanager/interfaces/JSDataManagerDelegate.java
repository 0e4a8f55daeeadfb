/*
 * Callback interface through which a data manager reports changed data, received JS data, a loaded
 * player config and finished initialisation.
 */
package de.selnoro.freiwerkelearning.datamanager.interfaces;

import de.selnoro.freiwerkelearning.datamanager.JSDataModel;

public interface JSDataManagerDelegate {

    void JSDataChanged(JSDataModel data, String firedFromFunction);

    void jsDataReceived(String jsClass, String jsData);

    void playerConfigLoaded(String jsData);

    void jsDataManagerDidInit();

}
