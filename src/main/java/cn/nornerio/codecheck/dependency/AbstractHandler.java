/*
 * Base for dependency handlers: holds the engine and the database service read from it at
 * construction, and supplies a logger and a status callback that does nothing unless a subclass
 * overrides it.
 */
package cn.nornerio.codecheck.dependency;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.common.repository.DbService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHandler implements NodeDependencyHandler {

    protected final Logger logger = LoggerFactory.getLogger(AbstractHandler.class);

    protected Engine engine;
    protected DbService dbService;

    public AbstractHandler(Engine engine) {
        this.engine = engine;
        // Read once here, so the engine must already hold its database service when a handler is
        // built.
        this.dbService = engine.getDbService();
    }

    @Override
    public void notifyStatus(String jobId, Integer progress) {
    }

}
