/*
 * Holds the plugin and forwards config() to its reloadConfig.
 */
package galmetro.lbz.API;

import galmetro.lbz.Main;

public class Reload {
    Main main;
    public Reload(Main main){
        this.main = main;
    }

    public void config(){
        main.reloadConfig();
    }
}
