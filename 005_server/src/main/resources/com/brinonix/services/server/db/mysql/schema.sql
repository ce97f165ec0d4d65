-- Tables of the build server (MariaDB/MySQL). Column order is the order the SQL catalogue reads.
DROP TABLE IF EXISTS bf_store, bf_sysconfig, bf_levels, bf_access, bf_ptable, bf_uiaccess, bf_users,
  bf_sessions, bf_projects, bf_steps, bf_builds, bf_results, bf_logs, bf_classes, bf_cron, bf_env,
  bf_filters, bf_collector, bf_selector, bf_interface, bf_adaptor_templates, bf_scopes, bf_servers,
  bf_serverauth, bf_manifest, bf_bom, bf_bom_manifests, bf_interfacedata, bf_filterevents, bf_data,
  bf_engines, bf_geo, bf_ldap, bf_messages, bf_notes, bf_semaphores, bf_tagvars, bf_templates,
  bf_tzones, bf_strings;

CREATE TABLE bf_store (bf_uid VARCHAR(64) NOT NULL, bf_part INT NOT NULL, bf_hex INT, bf_text TEXT,
  PRIMARY KEY (bf_uid, bf_part));
CREATE TABLE bf_sysconfig (bf_public CHAR(1), bf_param VARCHAR(128) NOT NULL PRIMARY KEY,
  bf_value VARCHAR(1024), bf_def VARCHAR(1024), bf_title VARCHAR(255), bf_description VARCHAR(1024),
  bf_datatype VARCHAR(32), bf_validate VARCHAR(255));
CREATE TABLE bf_levels (bf_level INT NOT NULL PRIMARY KEY, bf_name VARCHAR(255) NOT NULL UNIQUE,
  bf_def CHAR(1), bf_ldapkey VARCHAR(64), bf_ctrl_level INT);
CREATE TABLE bf_access (bf_level INT NOT NULL, bf_userid INT NOT NULL, bf_groupid INT NOT NULL);
CREATE TABLE bf_ptable (bf_level INT NOT NULL, bf_tag VARCHAR(64) NOT NULL);
CREATE TABLE bf_uiaccess (bf_level INT NOT NULL, bf_userid INT NOT NULL, bf_groupid INT NOT NULL);
CREATE TABLE bf_users (bf_userid INT NOT NULL PRIMARY KEY, bf_level INT, bf_name VARCHAR(255),
  bf_email VARCHAR(255), bf_login VARCHAR(255) NOT NULL UNIQUE, bf_password VARCHAR(255),
  bf_maxbuilds INT, bf_spare1 INT, bf_pwupdated INT, bf_pwexpires INT, bf_pwexpired CHAR(1),
  bf_tzone VARCHAR(64), bf_datefmt VARCHAR(64), bf_priority CHAR(1), bf_lang VARCHAR(32),
  bf_spare2 INT, bf_datakey VARCHAR(64));
CREATE TABLE bf_sessions (bf_id VARCHAR(64), bf_userid INT NOT NULL PRIMARY KEY, bf_created INT,
  bf_modified INT, bf_expires INT);
CREATE TABLE bf_projects (bf_pid INT NOT NULL PRIMARY KEY, bf_level INT,
  bf_description VARCHAR(255) NOT NULL UNIQUE, bf_class VARCHAR(255), bf_selector VARCHAR(255),
  bf_tag VARCHAR(255), bf_spare CHAR(1), bf_spare2 INT, bf_envid INT, bf_active CHAR(1),
  bf_startnotify VARCHAR(32), bf_passnotify VARCHAR(32), bf_failnotify VARCHAR(32), bf_maxthread INT,
  bf_runlimit INT, bf_tagsync INT, bf_sticky CHAR(1), bf_passchain INT, bf_failchain INT,
  bf_geoid VARCHAR(64));
CREATE TABLE bf_steps (bf_uid VARCHAR(64) NOT NULL PRIMARY KEY, bf_pid INT, bf_ordinal INT, bf_envid INT,
  bf_filterid INT, bf_inlinechain INT, bf_description VARCHAR(255), bf_directory VARCHAR(1024),
  bf_passnotify VARCHAR(32), bf_failnotify VARCHAR(32), bf_onfail CHAR(1), bf_resource VARCHAR(255),
  bf_threaded CHAR(1), bf_absolute CHAR(1), bf_timeout INT, bf_spare CHAR(1), bf_level INT,
  bf_broadcast CHAR(1), bf_cmdkey VARCHAR(64), bf_spare2 CHAR(1), bf_passchain INT, bf_failchain INT,
  bf_active CHAR(1), bf_passwait CHAR(1), bf_failwait CHAR(1));
CREATE TABLE bf_builds (bf_bid INT NOT NULL PRIMARY KEY, bf_targetid INT, bf_start INT, bf_state CHAR(1),
  bf_process CHAR(1), bf_spare CHAR(1), bf_cancel CHAR(1), bf_selector VARCHAR(255), bf_tag VARCHAR(255),
  bf_userid INT, bf_level INT, bf_result CHAR(1), bf_duration INT, bf_size INT, bf_stage VARCHAR(64),
  bf_fired INT, bf_jobid INT, bf_envkey VARCHAR(64), bf_class VARCHAR(255), bf_engineid VARCHAR(255),
  bf_passchain INT, bf_failchain INT, bf_chainedbid INT, bf_geoid VARCHAR(64));
CREATE TABLE bf_results (bf_bid INT NOT NULL, bf_uid VARCHAR(64) NOT NULL, bf_pid INT, bf_origsid INT,
  bf_sid INT, bf_start INT, bf_duration INT, bf_result CHAR(1), bf_description VARCHAR(255),
  bf_directory VARCHAR(1024), bf_caller INT, bf_flag CHAR(1), bf_envid INT, bf_filterid INT,
  bf_chainid INT, bf_cmdkey VARCHAR(64), bf_passnotify VARCHAR(32), bf_failnotify VARCHAR(32),
  bf_onfail CHAR(1), bf_resource VARCHAR(255), bf_server VARCHAR(255), bf_threaded CHAR(1),
  bf_absolute CHAR(1), bf_timeout INT, bf_spare CHAR(1), bf_level INT, bf_broadcast CHAR(1),
  bf_envkey VARCHAR(64), bf_spare2 CHAR(1), bf_owner INT, bf_passchain INT, bf_failchain INT,
  bf_floating CHAR(1), bf_logid VARCHAR(64), bf_finish INT, bf_passwait CHAR(1), bf_failwait CHAR(1),
  bf_chainedbid INT, PRIMARY KEY (bf_bid, bf_uid));
CREATE TABLE bf_logs (bf_logid VARCHAR(64), bf_type VARCHAR(32), bf_lineid INT, bf_stamp INT,
  bf_msgkey VARCHAR(64), bf_text VARCHAR(4000), bf_action CHAR(1), bf_steppart INT, bf_bid INT);
CREATE TABLE bf_classes (bf_name VARCHAR(255) NOT NULL PRIMARY KEY, bf_level INT, bf_maxbuilds INT,
  bf_purgerule VARCHAR(32), bf_purgedays INT, bf_purgetype CHAR(1), bf_purgechain INT, bf_deleted CHAR(1),
  bf_enterchain INT, bf_exitchain INT);
CREATE TABLE bf_cron (bf_cid INT NOT NULL PRIMARY KEY, bf_description VARCHAR(255) NOT NULL UNIQUE,
  bf_pid INT, bf_owner INT, bf_envid INT, bf_envkey VARCHAR(64), bf_active CHAR(1), bf_minute VARCHAR(64),
  bf_hour VARCHAR(64), bf_dom VARCHAR(64), bf_month VARCHAR(64), bf_dow VARCHAR(64), bf_fired INT,
  bf_nextrun INT, bf_selector VARCHAR(255), bf_class VARCHAR(255));
CREATE TABLE bf_env (bf_envid INT NOT NULL, bf_entryid INT NOT NULL, bf_level INT, bf_name VARCHAR(255),
  bf_value VARCHAR(4000), bf_action CHAR(1), bf_mode CHAR(1));
CREATE TABLE bf_filters (bf_fid INT NOT NULL, bf_ordinal INT NOT NULL, bf_pattern VARCHAR(1024),
  bf_action CHAR(1), bf_level INT);
CREATE TABLE bf_collector (bf_cid VARCHAR(255) NOT NULL, bf_name VARCHAR(255), bf_value VARCHAR(4000),
  bf_userdef CHAR(1), bf_regex VARCHAR(1024), bf_dirty CHAR(1), bf_seq INT NOT NULL);
CREATE TABLE bf_selector (bf_sid VARCHAR(255) NOT NULL, bf_level INT, bf_name VARCHAR(255) NOT NULL,
  bf_value VARCHAR(1024), bf_operator VARCHAR(32), bf_required CHAR(1));
CREATE TABLE bf_interface (bf_id VARCHAR(255) NOT NULL PRIMARY KEY, bf_type CHAR(1), bf_datakey VARCHAR(64),
  bf_template VARCHAR(255), bf_lineid INT, bf_level INT);
CREATE TABLE bf_adaptor_templates (bf_id VARCHAR(255) NOT NULL, bf_part INT NOT NULL, bf_text TEXT,
  PRIMARY KEY (bf_id, bf_part));
CREATE TABLE bf_scopes (bf_scid INT NOT NULL PRIMARY KEY, bf_pid INT, bf_active CHAR(1), bf_stamp INT,
  bf_status VARCHAR(255), bf_jobid INT, bf_adaptor VARCHAR(255), bf_name VARCHAR(255), bf_envid INT,
  UNIQUE (bf_pid, bf_adaptor));
CREATE TABLE bf_servers (bf_srvid INT NOT NULL PRIMARY KEY, bf_name VARCHAR(255) NOT NULL UNIQUE,
  bf_level INT, bf_host VARCHAR(255), bf_path VARCHAR(1024), bf_publish VARCHAR(32), bf_envid INT,
  bf_authid VARCHAR(255), bf_active CHAR(1), bf_collector VARCHAR(255), bf_error CHAR(1),
  bf_testkey VARCHAR(64), bf_upstate CHAR(1));
CREATE TABLE bf_serverauth (bf_authid VARCHAR(255) NOT NULL PRIMARY KEY, bf_username VARCHAR(255),
  bf_password VARCHAR(1024), bf_level INT);
CREATE TABLE bf_manifest (bf_server VARCHAR(255) NOT NULL, bf_prop VARCHAR(255) NOT NULL,
  bf_value VARCHAR(4000), bf_category CHAR(1) NOT NULL, PRIMARY KEY (bf_server, bf_prop, bf_category));
CREATE TABLE bf_bom (bf_bid INT NOT NULL, bf_sid VARCHAR(64), bf_name VARCHAR(1024), bf_data VARCHAR(255),
  bf_type CHAR(1), bf_path VARCHAR(1024));
CREATE TABLE bf_bom_manifests (bf_bid INT NOT NULL, bf_linkid VARCHAR(64), bf_name VARCHAR(255),
  bf_prop VARCHAR(255), bf_value VARCHAR(4000));
CREATE TABLE bf_interfacedata (bf_bid INT NOT NULL, bf_category VARCHAR(255), bf_section VARCHAR(255),
  bf_field VARCHAR(255), bf_data VARCHAR(64));
CREATE TABLE bf_filterevents (bf_bid INT NOT NULL, bf_type CHAR(1));
CREATE TABLE bf_data (bf_bid INT NOT NULL, bf_owner INT, bf_register VARCHAR(255), bf_stamp INT,
  bf_datakey VARCHAR(64));
CREATE TABLE bf_engines (bf_engineid VARCHAR(255) NOT NULL PRIMARY KEY, bf_version VARCHAR(64),
  bf_alive CHAR(1), bf_uptime INT, bf_master CHAR(1), bf_tick INT, bf_license CHAR(1), bf_reqmaster CHAR(1),
  bf_ping VARCHAR(255), bf_mresponse INT, bf_sresponse INT, bf_zone VARCHAR(64), bf_bias VARCHAR(64),
  bf_population INT);
CREATE TABLE bf_geo (bf_geoid VARCHAR(64) NOT NULL PRIMARY KEY, bf_location VARCHAR(255),
  bf_hostname VARCHAR(255), bf_dbname VARCHAR(255), bf_port VARCHAR(16), bf_username VARCHAR(255),
  bf_password VARCHAR(1024), bf_dbtype VARCHAR(32), bf_active CHAR(1), bf_failover VARCHAR(64));
CREATE TABLE bf_ldap (bf_domain VARCHAR(255) NOT NULL, bf_key VARCHAR(255) NOT NULL, bf_value VARCHAR(4000),
  PRIMARY KEY (bf_domain, bf_key));
CREATE TABLE bf_messages (bf_stamp INT, bf_userid INT, bf_processid INT, bf_severity CHAR(1),
  bf_type VARCHAR(64), bf_msgkey VARCHAR(255), bf_datakey VARCHAR(64));
CREATE TABLE bf_notes (bf_created INT, bf_userid INT, bf_type VARCHAR(64), bf_pid INT,
  bf_targetid VARCHAR(255), bf_datakey VARCHAR(64));
CREATE TABLE bf_semaphores (bf_bid INT, bf_userid VARCHAR(255), bf_name VARCHAR(255) NOT NULL PRIMARY KEY,
  bf_stamp INT, bf_active CHAR(1), bf_requestor VARCHAR(255));
CREATE TABLE bf_tagvars (bf_pid INT NOT NULL, bf_tid INT NOT NULL, bf_name VARCHAR(255), bf_value INT,
  bf_padding INT, bf_autoinc CHAR(1), PRIMARY KEY (bf_pid, bf_tid));
CREATE TABLE bf_templates (bf_pid INT NOT NULL, bf_name VARCHAR(255) NOT NULL, bf_description VARCHAR(255),
  bf_from VARCHAR(255), bf_subject VARCHAR(1024), bf_bodykey VARCHAR(64), bf_sid INT NOT NULL,
  bf_lang VARCHAR(32) NOT NULL, PRIMARY KEY (bf_pid, bf_sid, bf_name, bf_lang));
CREATE TABLE bf_tzones (bf_tzone VARCHAR(64) NOT NULL PRIMARY KEY, bf_description VARCHAR(255),
  bf_offset INT, bf_dststartpos INT, bf_dststartday INT, bf_dststartmon INT, bf_dstendpos INT,
  bf_dstendday INT, bf_dstendmon INT, bf_dstoffset INT);
CREATE TABLE bf_strings (bf_lang VARCHAR(32) NOT NULL, bf_key VARCHAR(255) NOT NULL,
  bf_format VARCHAR(4000), PRIMARY KEY (bf_lang, bf_key));
