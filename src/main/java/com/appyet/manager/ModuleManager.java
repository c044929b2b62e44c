/*
 * Copies each settings-data module into a Module when constructed, keeping their order, and
 * remembers which module id the user has open.
 */
package com.appyet.manager;

import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;

import java.util.ArrayList;
import java.util.List;

/** The modules of the settings data, and the one the user has open. */
public class ModuleManager {

    private final List<Module> modules = new ArrayList<>();
    /**
     * Null until setActiveModule is first called.
     */
    private Long activeModuleId;

    public ModuleManager(List<MetadataModule> metadataModules) {
        for (MetadataModule m : metadataModules) {
            Module module = new Module();
            module.setModuleId(m.Id);
            module.setGuid(m.Guid);
            module.setName(m.Name);
            module.setType(m.Type);
            module.setLayout(m.Layout);
            module.setJsonData(m.JsonData);
            modules.add(module);
        }
    }

    public List<Module> getModules() {
        return modules;
    }

    public Module getModule(long moduleId) {
        for (Module module : modules) {
            // The Long id is unboxed for this comparison; ids come from the primitive
            // MetadataModule.Id, so they are never null.
            if (module.getModuleId() == moduleId) return module;
        }
        // Null when no module has the id; if ids repeat, the first in list order wins.
        return null;
    }

    public void setActiveModule(long moduleId) {
        activeModuleId = moduleId;
    }

    public Long getActiveModuleId() {
        return activeModuleId;
    }
}
