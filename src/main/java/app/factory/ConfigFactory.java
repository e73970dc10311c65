/*
 * Supplies a new Config each time create is called.
 */
package app.factory;

import common.BaseFactory;
import model.Config;

public class ConfigFactory extends BaseFactory {

    @Override
    public Config create() {
        return new Config();
    }
}
