/*
 * Supplies a new Profile each time create is called.
 */
package app.factory;

import common.BaseFactory;
import model.Profile;

public class ProfileFactory extends BaseFactory {

    @Override
    public Profile create() {
        return new Profile();
    }
}
