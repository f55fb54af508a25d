-- Tables and columns that the SQL of the code uses (MariaDB / MySQL).
-- Load: mariadb -uroot -e 'CREATE DATABASE IF NOT EXISTS renvalor'; mariadb -uroot renvalor < schema.sql

-- dao.UserDAO. password holds base64(md5 hex); cookie_id is the REMEMBER_ME cookie; the *_user_type columns hold UserType names.
CREATE TABLE IF NOT EXISTS user (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255),
	email VARCHAR(255),
	password VARCHAR(255),
	cookie_id VARCHAR(255),
	user_type VARCHAR(32),
	ft_user_type VARCHAR(32),
	hh_user_type VARCHAR(32),
	gc_subscription_start_date DATETIME,
	ft_subscription_start_date DATETIME
);

-- common.dao.APIAccessDAO. max_count API calls per time_period days.
CREATE TABLE IF NOT EXISTS api_access (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT,
	api_key VARCHAR(255),
	max_count INT,
	time_period INT,
	ip_address VARCHAR(64)
);

-- common.dao.CurrentAPIAccessDAO
CREATE TABLE IF NOT EXISTS current_api_usage (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT,
	current_count INT
);

-- license.dao.TrialDAO
CREATE TABLE IF NOT EXISTS trial (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT,
	product VARCHAR(64),
	start_date DATETIME DEFAULT CURRENT_TIMESTAMP
);

-- common.dao.QuoteDAO: reads and updates table quote, inserts into QUOTE (the view below).
CREATE TABLE IF NOT EXISTS quote (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255),
	email VARCHAR(255),
	country VARCHAR(128),
	seats VARCHAR(64),
	api VARCHAR(255),
	comments TEXT,
	product VARCHAR(64),
	status VARCHAR(32),
	uploaded_date DATETIME,
	last_updated DATETIME,
	phone_num VARCHAR(64)
);
CREATE VIEW IF NOT EXISTS QUOTE AS SELECT * FROM quote;

-- common.dao.UserTouchDAO
CREATE TABLE IF NOT EXISTS user_touch (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT,
	product VARCHAR(64),
	touch_type VARCHAR(32),
	comments TEXT,
	country VARCHAR(128)
);

-- common.dao.PaymentTrailDAO
CREATE TABLE IF NOT EXISTS payment_trail (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT,
	stripe_email VARCHAR(255),
	activity_type VARCHAR(64),
	product VARCHAR(64),
	plan_type VARCHAR(64),
	last_updated DATETIME
);

-- common.dao.StripeEventTrailDAO
CREATE TABLE IF NOT EXISTS stripe_events_trail (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT,
	stripe_event_id VARCHAR(255),
	stripe_event_type VARCHAR(255),
	product VARCHAR(64),
	plan_type VARCHAR(64),
	last_updated DATETIME
);

-- common.dao.StripeSubscriptionStatusTrailDAO
CREATE TABLE IF NOT EXISTS stripe_subscription_status_trail (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT,
	product VARCHAR(64),
	prev_user_type VARCHAR(32),
	curr_user_type VARCHAR(32),
	last_updated DATETIME
);

-- diamondgc.dao.GCBillDAO
CREATE TABLE IF NOT EXISTS bill (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT,
	amount INT,
	status VARCHAR(32),
	failure_reason VARCHAR(255),
	product VARCHAR(64),
	plan_type VARCHAR(64),
	payment_gateway_id VARCHAR(255),
	billing_date DATETIME,
	invoice_number VARCHAR(255),
	receipt_number VARCHAR(255),
	last4_digits VARCHAR(8),
	last_updated DATETIME
);

-- diamondgc.dao.ReviewDAO, fastthread.dao.FTReviewDAO, heaphero.dao.HHReviewDAO
CREATE TABLE IF NOT EXISTS review (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	txn_id VARCHAR(255),
	rating INT,
	email VARCHAR(255),
	comment TEXT,
	file_path VARCHAR(1024),
	last_updated DATETIME DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS ft_review (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	txn_id VARCHAR(255),
	rating INT,
	email VARCHAR(255),
	comment TEXT,
	file_path VARCHAR(1024),
	last_updated DATETIME DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS hh_review (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	txn_id VARCHAR(255),
	rating INT,
	email VARCHAR(255),
	comment TEXT,
	file_path VARCHAR(1024),
	last_updated DATETIME DEFAULT CURRENT_TIMESTAMP
);

-- GC reports (diamondgc.dao.GCReportDAO, pagination DAOs). report_type: ReportType name; status: ReportStatus code;
-- problems: GCProblemType text list; active: false once the user removed the report.
CREATE TABLE IF NOT EXISTS gc_report (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT,
	o_file_name VARCHAR(1024),
	file_path VARCHAR(1024),
	report_type VARCHAR(16),
	status VARCHAR(32),
	throughput FLOAT,
	avg_pause_time FLOAT,
	max_pause_time FLOAT,
	gc_log_type VARCHAR(32),
	problems TEXT,
	origin VARCHAR(255),
	tags VARCHAR(1024),
	uploaded_date DATETIME DEFAULT CURRENT_TIMESTAMP,
	last_updated DATETIME DEFAULT CURRENT_TIMESTAMP,
	active BOOLEAN DEFAULT TRUE
);

-- Thread dump reports (fastthread.dao.FTReportDAO, pagination DAOs).
CREATE TABLE IF NOT EXISTS ft_report (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT,
	o_file_name VARCHAR(1024),
	file_path VARCHAR(1024),
	report_type VARCHAR(16),
	status VARCHAR(32),
	total_thread_dumps INT,
	total_thread_count INT,
	total_thread_groups INT,
	problems INT,
	origin VARCHAR(255),
	tags VARCHAR(1024),
	uploaded_date DATETIME DEFAULT CURRENT_TIMESTAMP,
	last_updated DATETIME DEFAULT CURRENT_TIMESTAMP,
	active BOOLEAN DEFAULT TRUE
);

-- error.dao.FileErrorDAO
CREATE TABLE IF NOT EXISTS errors (
	id INT AUTO_INCREMENT PRIMARY KEY,
	error_msg TEXT,
	file_path VARCHAR(1024),
	product VARCHAR(64)
);

-- framework.dc.DynamicContentDAO. type: DynamicContentType name.
CREATE TABLE IF NOT EXISTS dynamic_content (
	id INT AUTO_INCREMENT PRIMARY KEY,
	type VARCHAR(64),
	content TEXT
);

-- ycanswers.dao.*: only emptied (DELETE FROM) by the code.
CREATE TABLE IF NOT EXISTS yc_answer (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_comment (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_notification (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_question (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_reaction (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_tag (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_tag_entity (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_user_profile (id INT AUTO_INCREMENT PRIMARY KEY);
